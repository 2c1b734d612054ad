/* Stand-in for the platform's button sets of a confirmation. */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
