/*
 * One category of online rings as the server lists it: its id, its place in the order and its name.
 */
package com.obtatec.onlineringtone.data;

public class RingtoneList {

    private int id;
    private Integer order;
    private String name;

    public RingtoneList(int id, int order, String name) {
        this.id = id;
        this.order = order;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public Integer getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }
}
