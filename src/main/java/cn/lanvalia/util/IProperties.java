/*
 * Reads typed configuration values through a single lookup, getString(key), which each factory
 * supplies from a function, map, URI query, Properties object or UTF-8 properties file. Every
 * typed getter first fetches the raw string and returns its default when IsEmptyString reports it
 * empty; otherwise it parses the text, so malformed text makes the parser throw instead of falling
 * back. One-argument getters pick their own default: 0 for int and long, false for Boolean, and
 * null for Integer, Duration and LocalDateTime.
 */
package cn.lanvalia.util;

import static cn.lanvalia.util.LanvaliaUtil.DecodeInt;
import static cn.lanvalia.util.LanvaliaUtil.DecodeIntegers;
import static cn.lanvalia.util.LanvaliaUtil.DecodeLong;
import static cn.lanvalia.util.LanvaliaUtil.DecodeLongs;
import static cn.lanvalia.util.LanvaliaUtil.IsEmptyString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface IProperties {
	
	public static IProperties of(Function<String, String> mapper) {
		return key -> mapper.apply(key);
	}
	
	public static IProperties of(Map<String, String> map) {
		// The method reference keeps the map itself, so later changes to it are visible to
		// lookups.
		return map::get;
	}
	
	/**
	 * Builds the map from the URI's query. Each pair is split on the first "=" only: "a=b=c" gives
	 * key "a" and value "b=c". A pair without "=" gives its key an empty value. A repeated key
	 * keeps its last value.
	 */
	public static IProperties of(URI uri) {
		String query = uri.getQuery();
		Map<String,String> map = new TreeMap<>();
		if(query != null) {
			Arrays.stream(query.split("&")).forEach(pair -> {
				String[] kv = pair.split("=", 2);
				map.put(kv[0],kv.length > 1 ? kv[1] : "");
			});
		}
		return of(map );
	}
	
	public static IProperties of(Properties prop) {
		// getProperty also consults the Properties object's own defaults table.
		return prop::getProperty;
	}
	
	public static IProperties of(Path propertiesFile) throws IOException {
		// A Reader with explicit UTF-8 is used because Properties.load on a raw InputStream reads
		// ISO-8859-1; the file is closed once loaded, and lookups then use the in-memory copy.
		try(Reader reader = new InputStreamReader(new FileInputStream(propertiesFile.toFile()),StandardCharsets.UTF_8)){
			Properties prop = new Properties();
			prop.load(reader);
			return of(prop);
		}
	}
	
	public static IProperties of(Path propertiesFile,Consumer<Throwable> exceptionHandler) {
		// Any Throwable, Errors included, goes to the handler, and an empty Properties is
		// returned, so every key then reads as missing and getters fall back to their defaults.
		try {
			return of(propertiesFile);
		}catch(Throwable e) {
			exceptionHandler.accept(e);
			return of(new Properties());
		}
	}
	
	public String getString(String key);
	
	public default String getString(String key, String defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : valStr;
	}
	
	public default int getInt(String key) {
		return getInt(key, 0);
	}
	
	public default int getInt(String key, int defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : DecodeInt(valStr);
	}
	
	public default Integer getInteger(String key) {
		return getInteger(key, null);
	}
	
	public default Integer getInteger(String key, Integer defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : Integer.valueOf(DecodeInt(valStr));
	}
	
	public default Long getLong(String key) {
		return getLong(key, 0L);
	}
	
	public default Long getLong(String key, Long defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : DecodeLong(valStr);
	}
	
	
	public default Boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	
	public default Boolean getBoolean(String key, Boolean defaultVal) {
		String valStr = getString(key);
		// Boolean.parseBoolean gives true only for "true" in any letter case; text such as "yes"
		// or "1" yields false, not the default.
		return IsEmptyString(valStr) ? defaultVal : Boolean.parseBoolean(valStr);
	}
	
	public default Duration getDuration(String key) {
		return getDuration(key, null);
	}
	
	public default Duration getBoolean(String key, Duration defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : Duration.parse(valStr);
	}
	
	
	public default List<Long> getLongs(String key){
		return DecodeLongs(getString(key));
	}
	
	public default List<Integer> getIntegers(String key){
		return DecodeIntegers(getString(key));
	}
	
	/**
	 * 使用 , 号 分隔列表
	 * @param key
	 * @param defaultVal
	 * @param converter
	 * @return
	 */
	public default <T> List<T> getObjects(String key, T defaultVal, Function<String,T> converter){
		String valStr = getString(key);
		// An empty value yields an immutable one-element list holding defaultVal. Items are not
		// trimmed and trailing empty items are dropped by split, so "a, b," gives "a" and " b".
		return IsEmptyString(valStr) ? Collections.singletonList(defaultVal) : 
			Arrays.stream(valStr.split(",")).map(converter).collect(Collectors.toList());
	}
	
	public default Duration getDuration(String key, Duration defaultVal) {
		String valStr = getString(key);
		// Expects ISO-8601 durations such as "PT15M" for fifteen minutes.
		return IsEmptyString(valStr) ? defaultVal : Duration.parse(valStr);
	}
	
	public default LocalTime getLocalTime(String key, LocalTime defaultVal) {
		String valStr = getString(key);
		// Expects ISO text such as "10:15:30".
		return IsEmptyString(valStr) ? defaultVal : LocalTime.parse(valStr);
	}
	
	public default LocalDate getLocalDate(String key, LocalDate defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : LocalDate.parse(valStr);
	}
	
	public default LocalDateTime getLocalDateTime(String key) {
		return getLocalDateTime(key, null);
	}
	
	public default LocalDateTime getLocalDateTime(String key, LocalDateTime defaultVal) {
		String valStr = getString(key);
		// Expects ISO text such as "2020-01-02T10:15:30" with no offset; use getOffsetDateTime for
		// values like "+08:00".
		return IsEmptyString(valStr) ? defaultVal : LocalDateTime.parse(valStr);
	}
	
	public default OffsetDateTime getOffsetDateTime(String key, OffsetDateTime defaultVal) {
		String valStr = getString(key);
		return IsEmptyString(valStr) ? defaultVal : OffsetDateTime.parse(valStr);
	}
	
	public default <T> T getObject(String key,T defaultVal,Function<String,T> func) {
		String valStr = getString(key);
		// The converter runs only on non-empty text, so it never receives null or "".
		return IsEmptyString(valStr) ? defaultVal : func.apply(valStr);
	}

}
