/*
 * Callbacks for share folder queries: a list when it is ready or updated, or a failure message.
 */
package com.prinetor.model;

import java.util.List;

/**
 * Receives the share folders of a device from an ISharesModel. The calls may come from a worker
 * thread.
 */
public interface ISharesModelListener {

	void onSharesReady(List<String> sharesFolderList);

	void onSharesFailed(String failedMessage);

	void onSharesUpdated(List<String> sharesFolderList);
}
