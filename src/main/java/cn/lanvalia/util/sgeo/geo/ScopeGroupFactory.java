/*
 * Holds every scope group by id as a single instance, with five predefined groups and others
 * created on first request. The constructor starts a daemon thread that waits until
 * connectionFactory supplies a connection source, or until 30 minutes pass. After that, the thread
 * reloads all enabled scopes every 30 minutes from the header and detail tables, using the fast
 * path, and replaces each group's contents. Between full loads, reloadScope and removeScope change
 * single scopes. Id lookups resolve through ScopeGroup's shared map.
 */
package cn.lanvalia.util.sgeo.geo;

import cn.lanvalia.util.db.ConnectionFactory;
import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.tuple.Tuple;
import cn.lanvalia.util.tuple.Tuple3;
import cn.lanvalia.util.tuple.Tuple5;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * 加载围栏信息<p>
 * 持有所有 ScopeGroup，设置 connectionFactory 后由后台线程定时从数据库加载全部围栏。
 * <br>
 * 比如可以判断一个点是否在围栏内部
 *  <code>ScopeGroupFactory.of().inside(gps, scopeId)</code>
 * </p>
 */
public class ScopeGroupFactory  {
	private static final long serialVersionUID = 1L;
	private static final ScopeGroupFactory INSTANCE = new ScopeGroupFactory();
	public static ScopeGroupFactory of() {
		return INSTANCE;
	}

	/**
	 * The sorted concurrent map lets callers read groups while the loader thread adds new ones,
	 * and it lists groups in id order.
	 */
	private final Map<Long,ScopeGroup> GROUP_MAP = new ConcurrentSkipListMap<>();
	private ScopeGroupFactory(){
		
		dbLoadThread.setDaemon(true);
		dbLoadThread.start();

		register(ScopeGroup.CHANGZHANS_SCOPEGROUP);
		register(ScopeGroup.BUSSTOPS_SCOPEGROUP);
		register(ScopeGroup.LINESCOPE_SCOPEGROUP);
		register(ScopeGroup.OVERSPEED_SCOPEGROUP);
		register(ScopeGroup.CITYSCOPE_SCOPEGROUP);
	}

	private void register(ScopeGroup group) {
		GROUP_MAP.put(group.id(), group);
	}
	public Map<Long,ScopeGroup> groupMap() {
		return Collections.unmodifiableMap(GROUP_MAP);
	}

	
	public ScopeGroup group(long groupId) {
		// An unknown id creates a group ordered by id and named by its number, so group 7 gets the
		// name "7"; any group id read from the table therefore gets a home.
		return GROUP_MAP.computeIfAbsent(groupId, id -> new ScopeGroup(id,String.valueOf(id),null));
	}
	public Scope scope(long scopeId) {
		return ScopeGroup.QuickScope(scopeId);
	}
	public Map<Long,Scope> scopeQuickMap() {
		return Collections.unmodifiableMap(ScopeGroup.SCOPE_QUICK_MAP);
	}
	private static Scope LoadScope(Connection conn,Long scopeId) throws SQLException{
		// The one-element array lets the row callback hand back its result; the method returns
		// null when no enabled header row has that id.
		Scope[] ret = new Scope[1];
		DbUtil.ExecuteQuery(conn, "SELECT * FROM GPS_SCOPE_HEADER WHERE SCOPE_DISABLE=0 AND SCOPE_NO=?", (rs, rowIndex)->{
			// The nested detail query runs on the same connection while the header result is still
			// open, and it adds points in SERIAL order, which fixes the polygon's vertex order.
			Scope.Builder scopeBuilder = new Scope.Builder(rs.getLong("SCOPE_NO"))
					.name(rs.getString("SCOPE_NAME"))
					.num1(rs.getLong("EXT_NUM1"))
					.num2(rs.getLong("EXT_NUM2"))
					.group(rs.getLong("SCOPE_GROUP"));
			//加载这个围栏的点，放入 scopeBuilder
			DbUtil.ExecuteQuery(conn, "SELECT GEO_L, GEO_B FROM GPS_SCOPE_DETAIL WHERE SCOPE_NO=? ORDER BY SERIAL ", (rs2, rowIndex2)->{
				double geoL = rs2.getDouble("GEO_L");
				double geoB = rs2.getDouble("GEO_B");
				scopeBuilder.add(geoL, geoB);
			}, scopeId);
			Scope scope = scopeBuilder.build();
			ret[0] = scope;
			
		}, scopeId);
		return ret[0];
	}
	private static List<Scope> LoadGroup(Connection conn,Long groupId) throws SQLException {
		List<Scope> list = new LinkedList<>();
		// Each listed id costs two more queries through LoadScope, so a group of 100 scopes takes
		// 201 round trips.
		DbUtil.ExecuteQuery(conn, "SELECT SCOPE_NO FROM GPS_SCOPE_HEADER WHERE SCOPE_DISABLE=0 and scope_group =? ORDER BY SCOPE_NO", (rs, rowIndex)->{
			long scopeId = rs.getLong("SCOPE_NO");
			Scope scope = LoadScope(conn,scopeId);
			list.add(scope);
		}, groupId);
		return list;
	}
	private void loadGroup(Connection conn,Long groupId) throws SQLException {
		List<Scope> list = LoadGroup(conn,groupId);
		// Replaces the whole group, so scopes no longer enabled disappear from it.
		group(groupId).addAllScope(list);
		for (Scope scope : group(groupId).scopes()) {
		}
	}
	private void loadAll(Connection conn) throws SQLException {
		// A known group with no enabled scope left is loaded too, which empties it.
		Set<Long> emptied = new HashSet<>(GROUP_MAP.keySet());
		DbUtil.ExecuteQuery(conn, "SELECT SCOPE_GROUP FROM GPS_SCOPE_HEADER WHERE SCOPE_DISABLE=0 group by SCOPE_GROUP ORDER BY SCOPE_GROUP",
				(rs, rowIndex)-> {
					long groupId = rs.getLong("SCOPE_GROUP");
					emptied.remove(groupId);
					loadGroup(conn,groupId);
				});
		for (Long groupId : emptied) {
			loadGroup(conn, groupId);
		}
	}
	private void loadAllFast(Connection conn) throws SQLException {
		//先把竖的全加载了
		List<Tuple3<Long, Double, Double>> detailList = new ArrayList<>();
		// One query fetches every point, including points of disabled scopes; sorting by id and
		// then SERIAL keeps each scope's points in vertex order after filtering.
		DbUtil.ExecuteQuery(conn, "SELECT * FROM GPS_SCOPE_DETAIL ORDER BY SCOPE_NO, SERIAL ", (rs2,rowIndex2)->{
			long scopeId = rs2.getLong("SCOPE_NO");
			double geoL = rs2.getDouble("GEO_L");
			double geoB = rs2.getDouble("GEO_B");
			detailList.add(Tuple.of(scopeId,geoL,geoB));
		});
		//再加载横的
		List<Tuple5<Long,Long,String,Long,Long>> headerList = new ArrayList<>();
		DbUtil.ExecuteQuery(conn, "SELECT * FROM GPS_SCOPE_HEADER WHERE SCOPE_DISABLE=0 ORDER BY SCOPE_GROUP,SCOPE_NO ", (rs,rowIndex)->{
			headerList.add(Tuple.of(rs.getLong("SCOPE_GROUP"),rs.getLong("SCOPE_NO"),rs.getString("SCOPE_NAME")
					,rs.getLong("EXT_NUM1"),rs.getLong("EXT_NUM2")));
		});
		// A known group with no enabled scope left is emptied.
		Map<Long, List<Tuple5<Long,Long,String,Long,Long>>> headersByGroup = headerList.stream().collect(Collectors.groupingBy(Tuple5::first));
		// A known group with no header rows gets an empty list, which makes addAllScope clear it.
		GROUP_MAP.keySet().forEach(groupId -> headersByGroup.putIfAbsent(groupId, Collections.emptyList()));
		headersByGroup.forEach((groupId,scopeInfoList)->{
			List<Scope> scopesInGroup=new ArrayList<>();
			scopeInfoList.stream().forEach(record -> {
				long scopeId = record.second();
				Scope.Builder scopeBuilder = new Scope.Builder(scopeId).group(groupId)
						.name(record.third()).num1(record.forth()).num2(record.fifth());
				// Each scope scans the whole point list, so 1,000 scopes with 20,000 points cost
				// 20 million comparisons, but only two database queries.
				detailList.stream().filter(t -> t.first() == scopeId).forEach(t ->{
					scopeBuilder.add(t.second(), t.third());
				});
				Scope scope = scopeBuilder.build();
				scopesInGroup.add(scope);
			});
			// Groups are swapped one at a time, so a reader can see some groups refreshed and
			// others still old during a load.
			group(groupId).addAllScope(scopesInGroup);
		});
	}
	//以下是自动加载区域
	public  static final LocalDateTime DEFAULT_LOCALDATETIME = LocalDateTime.of(2000, 1, 1, 1, 1);
	/**
	 * The attempt time is set when a load starts and the finish time in every case, while the
	 * success time is set only when nothing threw; a success time older than the start time means
	 * the last attempt failed.
	 */
	public LocalDateTime allLoadTime = DEFAULT_LOCALDATETIME;
	public LocalDateTime allLoadFinishedTime = DEFAULT_LOCALDATETIME;
	public LocalDateTime allLoadSucessTime = DEFAULT_LOCALDATETIME;
	/**
	 * Null until connectionFactory is called; the loader thread reads it on each cycle.
	 */
	ConnectionFactory connFactory;
	/**
	 * An exception still propagates after the finish time is recorded, and any groups already
	 * replaced keep their new contents.
	 */
	public void loadAllFromDb(Connection conn,boolean fastMode) throws SQLException{
		allLoadTime = LocalDateTime.now();
		try{
			if(fastMode) {
				loadAllFast(conn);
			}else {
				loadAll(conn);
			}
			allLoadSucessTime = LocalDateTime.now();
		}finally {
			allLoadFinishedTime = LocalDateTime.now();
			{
				int size = 0;//GroupMap里的总scope数目
				size = GROUP_MAP.values().stream().mapToInt(a->a.scopes().size()).sum();
			}
		}
	}
	public void removeScope(long scopeId) {
		// Every group is asked because the caller supplies no group id.
		GROUP_MAP.values().forEach(group-> group.removeScope(scopeId));
	}
	public void reloadScope(Connection conn, long scopeId) throws SQLException{
		// A scope that is disabled or missing loads as null, so nothing is removed and the old
		// copy stays until the next full load.
		Scope scope = LoadScope(conn,scopeId);
		if(scope!=null){
			// Removing from all groups first means a scope whose group changed does not stay in
			// its old group.
			removeScope(scopeId);
			group(scope.groupId()).addScope(scope);
		}
	}
	//-------------------------数据库自动加载 开始 ---------------------------
	public ScopeGroupFactory connectionFactory(ConnectionFactory connFactory) {//不直接load，而是唤醒后台线程去load
		this.connFactory = connFactory;
		synchronized (scopeFirstLoadLock) {
			// Wakes the loader only if it is currently waiting; a later call just changes the
			// source used on the next cycle.
			scopeFirstLoadLock.notify();
		}
		return this;
	}
	public ScopeGroupFactory connectionFactory(DataSource ds) {
		// The method reference makes each loader cycle ask the DataSource for a fresh connection.
		return connectionFactory(ds::getConnection);
	}
	//----------------------------------------------------------
	private final Object scopeFirstLoadLock=new Object();//第一次load信号变量
	Thread dbLoadThread = new Thread(() -> {
		try{
			synchronized (scopeFirstLoadLock){//最多等30分钟，防止 connFactory还没设置就load
				// A factory set before this wait began is not waited for.
				if (connFactory == null) {
					// If this wait times out with no source set, the first getConnection throws,
					// the catch below prints it, and the loop retries after the sleep.
					scopeFirstLoadLock.wait(TimeUnit.MINUTES.toMillis(30));
				}
			}
			while (true) {
				// Try-with-resources closes the connection after each cycle.
				try (Connection conn = connFactory.getConnection()) {
					loadAllFromDb(conn,true);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Sleeps after every attempt, whether it succeeded or failed; an interrupt ends
				// the thread through the outer catch.
				Thread.sleep(TimeUnit.MINUTES.toMillis(30));
			}
		}catch (InterruptedException e){
			e.printStackTrace();
		}
	});
	//----------------------------围栏的入口方法集合 开始 -------------------------------
	public boolean inside(IGeoPoint gps,long scopeId){
		// Returns false both for an unknown id and for a point outside a known scope.
		Scope scope = scope(scopeId);
		if(scope!=null){
			return scope.inside(gps);
		}
		return false;
	}
	@Override
	public String toString(){
		return "{ScopeGroupFactory,groups:"+groupMap().size()+",allLoadTime:"+allLoadTime+"}";
	}

}
