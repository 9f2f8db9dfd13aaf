/*
 * Holds a task id and start time as public ints, both zero by default.
 */
package com.cyrotia.model;

public class AutoStart {

    public int idTask = 0;
    public int startTime = 0;

}
