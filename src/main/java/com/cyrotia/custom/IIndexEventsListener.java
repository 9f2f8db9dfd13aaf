/*
 * Callbacks a host implements for choosing an index and for track actions.
 */
package com.cyrotia.custom;

import com.cyrotia.indexes.Index;

public interface IIndexEventsListener {
	void chooseIndex(Index index);
	void chooseTransportation();
	void shareTrack();
	void changeAccess();
	void changeComment();
	void runCamera();
}
