package cn.lanvalia.util.function;

import cn.lanvalia.util.LanvaliaUtil;

import java.util.function.IntFunction;

@FunctionalInterface
public interface ExceptionIntFunction<R> {
    R apply(int value) throws Exception;
    /**
     * Adapts to IntFunction by routing apply through LanvaliaUtil.CallWithThrowAny.
     */
    default IntFunction<R> toFunction() {
        return (t)-> LanvaliaUtil.CallWithThrowAny(()->apply(t));
    }
}
