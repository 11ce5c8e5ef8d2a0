/*
 * Each subclass instance adds itself to the shared ManagerList when constructed, so the list can
 * reach every one of them through cacheUselessClear.
 */
package com.zw.common.component;

public abstract class AbstractManager {

    protected AbstractManager() {
        ManagerList.getInstance().getAbstractManagers().add(this);
    }

    public abstract void cacheUselessClear();
}
