// Stand-in for the full SDK module's class of this name.
package com.jalvito.appactuator;

public class ActuatorProvider {
}
