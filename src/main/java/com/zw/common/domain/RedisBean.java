/*
 * Describes one Redis operation through a key, an optional field and data, an integer subarea, a
 * seconds value and a type code.
 */
package com.zw.common.domain;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RedisBean {
    private String key;
    private String field;
    private String data;
    private int subarea;
    private int seconds;
    private int type;

    /**
     * The key-only form sets type to 2.
     */
    public RedisBean(String key, int subarea) {
        this.key = key;
        this.subarea = subarea;
        this.type = 2;
    }

    /**
     * This form leaves type at its default of 0, which separates it from the key-only form.
     */
    public RedisBean(String key, String field, String data, int subarea, int seconds) {
        this.key = key;
        this.field = field;
        this.data = data;
        this.subarea = subarea;
        this.seconds = seconds;
    }
}
