/*
 * A final class with no members, holding no state or behavior.
 */
package com.solrora.deesha2;

final class EmptyHolder {
	
}
