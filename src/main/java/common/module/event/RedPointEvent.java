package common.module.event;

/**
 * Support red point change posted on the RxBus: state 1 shows the point, 2 hides it.
 */
public class RedPointEvent {

    public int state;
}
