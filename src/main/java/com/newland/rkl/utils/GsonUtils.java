package com.newland.rkl.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Holds one shared Gson built once in the static block. Gson instances can be used from several
 * threads.
 */
public class GsonUtils {

    private static Gson gson = null;

    static {
        if (gson == null) {
            // Pretty printing gives multi-line JSON. HTML escaping is off, so characters like <, >
            // and & stay literal. No naming policy is set, so JSON keys equal the Java field names
            // exactly.
            gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        }
    }

    private GsonUtils() {

    }

    /**
     * 转成json
     *
     * @param object 对象
     * @return json
     */
    public static String toString(Object object) {
        String gsonString = null;
        if (gson != null) {
            // Gson writes a null object as the text "null".
            gsonString = gson.toJson(object);
        }
        return gsonString;
    }

    /**
     * 转成bean
     *
     * @param gsonString json
     * @param cls        bean Class
     * @param <T>        Bean类型
     * @return bean对象
     */
    public static <T> T toBean(String gsonString, Class<T> cls) {
        T t = null;
        if (gson != null) {
            // A null or empty string gives null. Malformed JSON throws Gson's JsonSyntaxException.
            t = gson.fromJson(gsonString, cls);
        }
        return t;
    }

    /**
     * 转成list
     * 泛型在编译期类型被擦除导致报错
     *
     * @param gsonString json
     * @param cls        bean Class
     * @param <T>        Bean类型
     * @return List<Bean对象>
     */
    public static <T> List<T> toList(String gsonString, Class<T> cls) {
        List<T> list = null;
        if (gson != null) {
            list = gson.fromJson(gsonString, TypeToken.getParameterized(List.class, cls).getType());
        }
        return list;
    }

    /**
     * 转成list中有map的
     *
     * @param gsonString json
     * @param <T>        Bean类型
     * @return List<Map<String, T>> 对象
     */
    public static <T> List<Map<String, T>> toListMaps(String gsonString) {
        List<Map<String, T>> list = null;
        if (gson != null) {
            list = gson.fromJson(gsonString, new TypeToken<List<Map<String, T>>>() {
            }.getType());
        }
        return list;
    }

    /**
     * 转成map的
     *
     * @param gsonString json
     * @param <T>        Bean类型
     * @return Map<String, T> 对象
     */
    public static <T> Map<String, T> toMaps(String gsonString) {
        Map<String, T> map = null;
        if (gson != null) {
            map = gson.fromJson(gsonString, new TypeToken<Map<String, T>>() {
            }.getType());
        }
        return map;
    }
}
