/*
 * Keeps a named group of scopes in a concurrent sorted set and answers which scopes contain a
 * point by walking them in the set's order. The order is by id unless the group was built with a
 * comparator such as area-then-id. With area order, the first match is the smallest scope that
 * contains the point. The package-private add, remove, flush and replace methods keep the set in
 * step with a static id-to-scope map shared by every group. That shared map lets any scope be
 * looked up by id without knowing its group.
 */
package cn.lanvalia.util.sgeo.geo;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ScopeGroup implements Iterable<Scope>{
	private static final long serialVersionUID = 1L;
	public static final long BUSSTOP_GROUPID = 1;//站点
	public static final long LINESCOPE_GROUPID = 2;//线路围栏
	public static final long CHANG_GROUPID = 3;//场站
	public static final long OVERSPEED_GROUPID = 4;//限速区域
	public static final long CITYSCOPE_GROUPID = 5;//城区区域
	public static final long OIL_LEAVELINE_GROUPID = 6;// 油耗离框
	
	
	/**
	 * The id tie-break matters because the skip-list set treats comparator-equal members as one:
	 * two scopes of equal area would otherwise collapse into a single entry.
	 */
	public static final Comparator<Scope> AREA_CMP = Comparator.comparingDouble(Scope::polygonArea)
			.thenComparingLong(Scope::id);//面积小的排前面
	private static final Comparator<Scope> DEFAULT_CMP = Comparator.comparingLong(Scope::id);
	
	public static final ScopeGroup CHANGZHANS_SCOPEGROUP= new ScopeGroup(CHANG_GROUPID,"场站",AREA_CMP);
	public static final ScopeGroup BUSSTOPS_SCOPEGROUP= new ScopeGroup(BUSSTOP_GROUPID,"站点",null);
	public static final ScopeGroup LINESCOPE_SCOPEGROUP= new ScopeGroup(LINESCOPE_GROUPID,"线路围栏",null);
	public static final ScopeGroup OVERSPEED_SCOPEGROUP= new ScopeGroup(OVERSPEED_GROUPID,"限速区域",AREA_CMP);
	public static final ScopeGroup CITYSCOPE_SCOPEGROUP= new ScopeGroup(CITYSCOPE_GROUPID,"城区区域",null);
	
	
	
	private final long id;
	private final String name;
	ScopeGroup(long id,String name,Comparator<Scope> cmp){
		this.id=id;
		this.name=name;
		// A null comparator falls back to id order, so two scopes with the same id count as one
		// member and the second add is ignored.
		scopes= new ConcurrentSkipListSet<>(cmp!=null?cmp:DEFAULT_CMP);
	}
	
	public  long id(){
		return id;
	}
	
	public String name() {
		return name;
	}
	//找到点所在的第一个围栏(目前的处理是根据面积从小到大处理，也就是说，在大围栏和小围栏重叠的地方，以小围栏为准)
	//如果找不到，返回null
	public  Scope firstInside(IGeoPoint gps){
		for(Scope scope : scopes()){
			if(scope.inside(gps)){
				return scope;
			}
		}
		return null;
	}
	//同上
	public  Scope firstInside(IGeoPoint gps,Predicate<Scope> filter){
		for(Scope scope : scopes()){
			// The filter runs before the point test, so the polygon check only happens for
			// accepted scopes; a null filter throws on the first member.
			if(filter.test(scope) && scope.inside(gps)){
				return scope;
			}
		}
		return null;
	}
	//找到点所在的所有围栏，结果按 ScopeGroup 的 cmp 数据结构进行排序
	public  Collection<Scope> allInside(IGeoPoint gps){
		// Builds a new list in the group's sort order; it is empty when no scope contains the
		// point.
		return scopes().stream().filter(scope->scope.inside(gps)).collect(Collectors.toList());
	}
	//获得此组的所有围栏。返回的集合为只读
	public  Collection<Scope> scopes(){
		// The view is live, so iterating it sees later adds and removes without throwing, as
		// skip-list iteration allows.
		return Collections.unmodifiableCollection(scopes);
	}
	
	private final SortedSet<Scope> scopes;
	
	
	static final Map<Long,Scope> SCOPE_QUICK_MAP = new ConcurrentHashMap<>();//scopeid->Scope的对照表
	static Scope QuickScope(long scopeId) {
		return SCOPE_QUICK_MAP.get(scopeId);
	}
	
	void removeScope(long scopeId) {
		// Matches are collected before removal because, under area order, entries with one id but
		// different areas can coexist, and all of them must go.
		scopes.stream().filter(scope -> scope.id()==scopeId).collect(Collectors.toList()).forEach(scopes::remove);
		// The shared entry is dropped even when this group held no scope with that id.
		SCOPE_QUICK_MAP.remove(scopeId);
	}
	void addScope(Scope scope) {
		scopes.add(scope);
		// The last add wins in the shared map, whichever group it came from.
		SCOPE_QUICK_MAP.put(scope.id(), scope);
	}
	void flushScope(Scope scope) {
		// Removing first keeps a scope whose area changed from leaving its old entry at the old
		// sort position.
		removeScope(scope.id());
		addScope(scope);
	}
	void addAllScope(Collection<Scope> scopes) {
		// Drops the old members from the shared map before clearing, so scopes missing from the new
		// list stop resolving; an id another group has mapped since (a moved scope) stays.
		this.scopes.forEach(scope -> SCOPE_QUICK_MAP.computeIfPresent(scope.id(), (id, s) -> s == scope ? null : s));
		this.scopes.clear();
		this.scopes.addAll(scopes);
		// Collectors.toMap throws IllegalStateException when the incoming list repeats an id.
		SCOPE_QUICK_MAP.putAll( scopes.stream().collect( Collectors.toMap(Scope::id, Function.identity() ) ));
	}
	
	public  Scope scope(long scopeId) {
		// Scans only this group, unlike QuickScope, which searches the shared map across all
		// groups.
		return scopes.stream().filter(s->s.id()==scopeId)
				.findAny().orElse(null);
	}

	@Override
	public Iterator<Scope> iterator() {
		return scopes().iterator();
	}
	@Override
	public String toString() {
		return "{scopeGroup"+id()+","+name+" scopes:"+scopes.size()+"}";
	}

}
