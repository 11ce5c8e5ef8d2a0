/*
 * A process-wide singleton that lists every AbstractManager constructed. The copy-on-write list
 * lets constructors add entries while other threads iterate over it.
 */
package com.zw.common.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

@Getter
public class ManagerList {
    private static final ManagerList INSTANCE = new ManagerList();

    private final List<AbstractManager> abstractManagers = new CopyOnWriteArrayList<>();

    public static ManagerList getInstance() {
        return INSTANCE;
    }
}
