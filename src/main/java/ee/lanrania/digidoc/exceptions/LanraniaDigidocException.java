/*
 * A checked exception that carries only a message, with no cause attached.
 */
package ee.lanrania.digidoc.exceptions;

public class LanraniaDigidocException extends Exception {

    public LanraniaDigidocException(String msg) {
        super(msg);
    }
    
}
