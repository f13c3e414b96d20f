/*
 * Callback that hands a tapped Venue to its listener.
 */
package mam.reader.ilibrary.opac.opacInteface;

import mam.reader.ilibrary.opac.model.Venue;

public interface OnItemClickListener {
    void OnItemClicked(Venue venue);
}
