/*
 * Read-only queries for monitor bindings, third-party platforms and their vehicles, implemented by
 * VehicleDaoImpl with JdbcTemplate.
 */
package com.zw.dao;

import com.zw.common.domain.AccessPlatform;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.db.ThirdPlatForm;

import java.util.List;
import java.util.Map;

public interface VehicleDao {
    Map<String, Object> getSystemMonitors();

    List<ThirdPlatForm> getThirdPlatformList();

    List<AccessPlatform> getThirdReceiveList();

    List<String> findSimNumberByFormId(String platformId);

    /**
     * VehicleDaoImpl returns null when no binding matches both values.
     */
    MonitorInfo findBindMonitor(String identification, String deviceType);

    List<MonitorInfo> findAllBindMonitors();
}
