package mam.reader.ilibrary.opac.opacInteface;

import mam.reader.ilibrary.model.opac.Catalog;

/**
 * What the physical library's screens ask of their host activity.
 */
public interface OpacListener {
    void onScrollUpOpac();

    void onScrollDownOpac();

    void onLastItem(int loadFrom);

    void onDetailOpac(Catalog catalog, int loadFrom);
}
