/*
 * Holds one server row: its database id, product code and name.
 */
package fr.norroto.library;

public class Server {
    public static final int TYPE_SERVER = 0;
    private long id;
    private String product_code;
    private String name;

    public Server(Long id, String p_code, String p_name) {
        this.id = id;
        product_code = p_code;
        name = p_name;
    }

    public long getId() {
        return id;
    }

    public String getProductCode() {
        return product_code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name unless it is empty, and the product code in that case; a null name throws.
     */
    public String getTitle() {
        if (!name.equals("")) return name;
        else return product_code;
    }
}
