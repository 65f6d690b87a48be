/*
 * Empty class with no fields, methods or declared superclass.
 */
package mobi.calrono.app.email.models;

public class Placeholder {
}
