/*
 * Callback that passes the request, taking and return dates of an order as strings.
 */
package mam.reader.ilibrary.opac.opacInteface;

public interface OrderTimeListener {
    void onGetDate(String requestDate, String takenDate, String returnDate);
}
