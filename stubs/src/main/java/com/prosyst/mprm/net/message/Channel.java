/*
 * Stand-in for the ProSyst message layer API (com.prosyst.mprm.net.message), written from the
 * remote access bundle's calls: a channel of a connection; it has no members.
 */
package com.prosyst.mprm.net.message;

public interface Channel {
}
