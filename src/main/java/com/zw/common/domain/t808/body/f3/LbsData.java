/*
 * A group of cell readings with leadTime and language values; it is carried as
 * LocationStromInfo.lbsData.
 */
package com.zw.common.domain.t808.body.f3;

import com.zw.common.domain.t808.body.LbsMsg;
import java.util.List;
import lombok.Data;

@Data
public class LbsData {
    private Integer leadTime;
    private Integer language;
    private List<LbsMsg> lbsMsg;
}
