// Stand-in for the print service's template metadata type (a type argument only).
package kd.bos.print.business.metedata.bean;

public class PrintTplMetaXml {
}
