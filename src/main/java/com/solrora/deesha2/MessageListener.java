/*
 * Callback that receives a message text paired with an integer id.
 */
package com.solrora.deesha2;

public interface MessageListener {
    void onMessage(int id, CharSequence message);
}
