package cn.lanvalia.util;

import cn.lanvalia.util.tuple.Tuple;
import cn.lanvalia.util.tuple.Tuple2;
import cn.lanvalia.util.tuple.Tuple3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * 比较器。
 * 
 * 能够以链式方法，调用 compare 方法进行多层比较， 可指定比较的自定义比较逻辑，
 * 如果有任意的比较未通过，返回设定的错误码。
 * 核心流程：compare1 && compare2 && compare3 并提供错误码和引起错误的值
 * 
 */
public class EqualsComparatorWithErrorCode<T>  {

	private static final long serialVersionUID = 3395500877730237999L;
	
	private final Tuple2<T, Object> defaultCode; // 默认错误码
	List<Tuple3<Boolean,T,Object>> list = new ArrayList<>(); 

	
	/**
	 * Shortcut for the constructor, with the type taken from the default code.
	 */
	public static <U> EqualsComparatorWithErrorCode<U> of(U defaultCode){
		return new EqualsComparatorWithErrorCode<>(defaultCode);
	}
	
	public EqualsComparatorWithErrorCode(T defaultVal) {
		// The default result carries no offending value, so second is always null when every check
		// passed.
		this.defaultCode = Tuple.of(defaultVal,null);
	}
	
	/**
	 * 使用 equals 比较 val standardVal
	 * @param val
	 * @param standardVal
	 * @param errCode
	 * @return
	 */
	public EqualsComparatorWithErrorCode<T> compare(Object val,Object standardVal, T errCode){
		// Checks are evaluated here, at registration, not in result(); every registered check runs
		// even after an earlier one failed.
		return register(Objects.equals(val, standardVal), errCode,val);
	}
	
	/**
	 * 使用指定方式比较 val standardVal
	 * @param val
	 * @param standardVal
	 * @param mapper
	 * @param errCode
	 * @return
	 */
	public <L, R> EqualsComparatorWithErrorCode<T> compare(L val, R standardVal, BiFunction<L, R, Boolean> mapper, T errCode) {
		// The mapper runs immediately with val first and standardVal second.
		return register(mapper.apply(val, standardVal), errCode,val);
	}

	/**
	 * 注册比较逻辑
	 * @param b 逻辑结果
	 * @param result 错误码
	 * @return 
	 */
	private EqualsComparatorWithErrorCode<T> register(Boolean b,T result, Object checkVal) {
		list.add(Tuple.of(b, result, checkVal));
		return this;
	}

	/**
	 * 获取比较结果
	 * @return 默认值 或者第一个未通过的 错误码
	 */
	public Tuple2<T, Object> result() {
		for (Tuple3<Boolean, T, Object> tuple : list) {
			if(tuple.first() == false) {
				return Tuple.of(tuple.second(), tuple.third());
			}
		}
		return defaultCode;
	}
	
	

}
