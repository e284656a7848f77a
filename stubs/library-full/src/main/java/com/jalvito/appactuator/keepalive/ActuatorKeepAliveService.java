// Stand-in for the full SDK module's keep-alive service.
package com.jalvito.appactuator.keepalive;

public class ActuatorKeepAliveService {
}
