/*
 * Reply body holding one integer result.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class BranchConnectionAck {
    private int result;
}
