/*
 * Holds an initial serial, a total count and a list of packet numbers for reissue.
 */
package com.zw.common.domain.t808.body;

import java.util.List;
import lombok.Data;

@Data
public class ReissueSubpackage {
    private int initialMsgSN;
    private int sum;
    private List<Integer> reissueIDs;
}
