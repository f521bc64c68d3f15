// Stand-in for the cost accounting module's BaseBillProp: the base of the bills' field-key classes (none of its own keys is used here).
package kd.macc.cad.common.constants;

public class BaseBillProp {
}
