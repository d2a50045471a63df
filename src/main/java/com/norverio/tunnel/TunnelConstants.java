/*
 * Request tags and content type shared by the tunnel's HTTP exchanges.
 */
package com.norverio.tunnel;

interface TunnelConstants {

  String CGI_CONNECT = "connect";
  String CGI_DISCONNECT = "disconnect";
  String CGI_POLL    = "poll";
  String CGI_DATA    = "data";
  String WLCONTENTTYPE = "application/x-norverio";

}
