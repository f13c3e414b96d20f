package mam.reader.ilibrary.model.olcm;

/**
 * The digital library station the app is connected to offline.
 */
public class DLS {

    int id;

    public int getId() {
        return id;
    }
}
