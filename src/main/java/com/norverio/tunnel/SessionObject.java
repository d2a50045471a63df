/*
 * Pairs a session id with one sequence number for a single request.
 */
package com.norverio.tunnel;

class SessionObject {

  int sessionId;
  int sequenceNumber;

  SessionObject(int sessionId, int sequenceNumber) {
    this.sessionId      = sessionId;
    this.sequenceNumber = sequenceNumber;
  }
}
