/*
 * List categories, each carrying a fixed integer code exposed through getValue.
 */
package com.obtatec.onlineringtone.data;

public enum ListType {
    
    NORMAL(0), HOT(1), NEW(2);
    
    private int value;
    
    private ListType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }

}
