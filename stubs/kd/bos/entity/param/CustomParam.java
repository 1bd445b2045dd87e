// Stand-in for the platform's request for system custom parameters (all of them).
package kd.bos.entity.param;

public class CustomParam {
}
