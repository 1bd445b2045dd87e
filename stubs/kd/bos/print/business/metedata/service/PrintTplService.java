// Stand-in for the print service's template service type (a type argument only).
package kd.bos.print.business.metedata.service;

public class PrintTplService {
}
