// Stand-in for the SMS code service's EventHandler (cn.smssdk, not served by any registry here).
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
