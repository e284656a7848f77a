// Stand-in for the no-op SDK module's entry point, which does nothing.
package com.jalvito.appactuator;

public class AppActuator {
}
