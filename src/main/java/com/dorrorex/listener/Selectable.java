/*
 * Lets an object report whether it is currently selected or not.
 */
package com.dorrorex.listener;

public interface Selectable {

    boolean isSelected();
}
