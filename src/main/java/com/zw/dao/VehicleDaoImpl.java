/*
 * JdbcTemplate implementation of VehicleDao. Bean lists are mapped with BeanPropertyRowMapper.
 * Both binding lookups share one column list, so either one fills a MonitorInfo the same way.
 */
package com.zw.dao;

import com.zw.common.domain.AccessPlatform;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.db.ThirdPlatForm;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class VehicleDaoImpl implements VehicleDao {
    /**
     * Column list shared by findBindMonitor and findAllBindMonitors; any filter is appended after
     * it.
     */
    private static final String BIND_SQL = "SELECT identification, device_type, device_id, device_number, simcard_number,"
            + " monitor_id, monitor_name, monitor_type, plate_color FROM monitor_binding";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public Map<String, Object> getSystemMonitors() {
        // Two scalar subqueries give exactly one row, as queryForMap requires, with the counts
        // under bindCount and count809.
        return jdbcTemplate.queryForMap("SELECT (SELECT COUNT(*) FROM monitor_binding) AS bindCount,"
                + " (SELECT COUNT(DISTINCT simcard_number) FROM t809_plat_vehicle) AS count809");
    }

    @Override
    public List<ThirdPlatForm> getThirdPlatformList() {
        return jdbcTemplate.query("SELECT id, platform_ip FROM third_platform",
                new BeanPropertyRowMapper<>(ThirdPlatForm.class));
    }

    @Override
    public List<AccessPlatform> getThirdReceiveList() {
        // Only access platforms with status 1 are returned.
        return jdbcTemplate.query("SELECT ip FROM access_platform WHERE status = 1",
                new BeanPropertyRowMapper<>(AccessPlatform.class));
    }

    @Override
    public List<String> findSimNumberByFormId(String platformId) {
        // Returns an empty list when the platform has no vehicles.
        return jdbcTemplate.queryForList("SELECT simcard_number FROM third_platform_vehicle WHERE platform_id = ?",
                String.class, platformId);
    }

    @Override
    public MonitorInfo findBindMonitor(String identification, String deviceType) {
        // Uses query rather than queryForObject, so no match gives an empty list instead of an
        // exception.
        List<MonitorInfo> list = jdbcTemplate.query(BIND_SQL + " WHERE identification = ? AND device_type = ?",
                new BeanPropertyRowMapper<>(MonitorInfo.class), identification, deviceType);
        // If several rows match, the first row returned wins.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<MonitorInfo> findAllBindMonitors() {
        return jdbcTemplate.query(BIND_SQL, new BeanPropertyRowMapper<>(MonitorInfo.class));
    }
}
