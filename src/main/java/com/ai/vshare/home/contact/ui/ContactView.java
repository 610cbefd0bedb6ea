/*
 * Operations the presenter calls to show contacts, the empty state, or one updated contact.
 */
package com.ai.vshare.home.contact.ui;

import com.ai.vshare.home.contact.model.FileItem;
import com.dorrorex.model.UserInfo;

import java.util.ArrayList;

public interface ContactView
{
	void showContacts(ArrayList<FileItem> items);

	void showEmpty();

	void updateContact(UserInfo user);
}
