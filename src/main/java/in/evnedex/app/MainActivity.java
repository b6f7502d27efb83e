/*
 * Plain Capacitor host activity; DutyActivity extends it with the duty bridge.
 */
package in.evnedex.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
