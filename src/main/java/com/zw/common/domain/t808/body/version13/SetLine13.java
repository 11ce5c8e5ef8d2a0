/*
 * A line definition: lineID, lineParam, start and end time strings and an ordered list of points.
 * Each LinePoint holds point and section ids, coordinates, width, attribute, maximum and minimum
 * pass times, maximum speed, overspeed time and night maximum speed.
 */
package com.zw.common.domain.t808.body.version13;

import java.util.List;

import lombok.Data;

@Data
public class SetLine13 {
    private Long lineID;
    private Integer lineParam;
    private String startTime;
    private String endTime;
    private List<LinePoint> points;

    @Data
    public static class LinePoint {
        private Long pointID;
        private Long sectionID;
        private Double latitude;
        private Double longitude;
        private Integer width;
        private Integer attribute;
        private Integer passMaxTime;
        private Integer passMinTime;
        private Integer maxSpeed;
        private Integer overSpeedTime;
        private Integer nightMaxSpeed;
    }
}
