/*
 * JDBC access to 809 platform settings and to the vehicle lists of those platforms.
 */
package com.zw.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class T809SettingDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<T809PlatformParam> getPlatFrom(String platId, Integer serverStatus) {
        // WHERE 1 = 1 lets each optional filter be appended with AND. With both filters null,
        // every row is returned.
        StringBuilder sql = new StringBuilder("SELECT id, center_id, user_id, password, protocol_type, server_status, invalid_filtering FROM t809_setting WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        // Filter values are bound as parameters, in the same order as their placeholders.
        if (Objects.nonNull(platId)) {
            sql.append(" AND id = ?");
            args.add(platId);
        }
        if (Objects.nonNull(serverStatus)) {
            sql.append(" AND server_status = ?");
            args.add(serverStatus);
        }
        // BeanPropertyRowMapper maps snake_case columns to camelCase properties, e.g. center_id to
        // centerId.
        return jdbcTemplate.query(sql.toString(), new BeanPropertyRowMapper<>(T809PlatformParam.class), args.toArray());
    }

    public List<Map<String, Object>> getPlatToVechicle(String platId) {
        if (Objects.isNull(platId)) {
            // A null platId returns the rows for all platforms. Each map holds setting_id and
            // simcard_number.
            return jdbcTemplate.queryForList("SELECT setting_id, simcard_number FROM t809_plat_vehicle");
        }
        return jdbcTemplate.queryForList("SELECT setting_id, simcard_number FROM t809_plat_vehicle WHERE setting_id = ?", platId);
    }

    public void updateFilterStatus(String platId, Integer invalid) {
        // An unknown platId updates no rows and raises no error.
        jdbcTemplate.update("UPDATE t809_setting SET invalid_filtering = ? WHERE id = ?", invalid, platId);
    }
}
