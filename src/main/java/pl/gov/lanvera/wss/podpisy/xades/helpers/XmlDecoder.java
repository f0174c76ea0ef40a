/*
 * Declares a class with no fields, constructors or methods.
 */
package pl.gov.lanvera.wss.podpisy.xades.helpers;

public class XmlDecoder {
}
