/* Stand-in for the platform's kinds of confirmation. */
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
