package ui;

/** Base of the app's activity adapters; it holds nothing of its own. */
public class ActivityBase {
}
