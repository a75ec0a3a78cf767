/*
 * A public class with no fields, methods or behaviour.
 */
package net.ralnotia.gaoerfu;

public class GuideAdapter {
}
