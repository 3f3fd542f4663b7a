/*
 * Stand-in for the kd.bos platform, for running here: a list of DynamicObjects (query rows or the
 * rows of an entry entity).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * @Description 数据对象集合（桩）
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
