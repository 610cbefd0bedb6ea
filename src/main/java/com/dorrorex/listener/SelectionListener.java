/*
 * Single callback that receives the UserInfo of the chosen item.
 */
package com.dorrorex.listener;

import com.dorrorex.model.UserInfo;

public interface SelectionListener {

    void onItemSelected(UserInfo userInfo);
}
