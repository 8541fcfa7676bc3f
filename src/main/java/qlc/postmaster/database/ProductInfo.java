package qlc.postmaster.database;

/**
 * Holds the details of a product: its version, name, owner and key.
 */

public class ProductInfo{

  /**
   * stores the product version.
   */

  private int version;
  /**
   * stores the name of this product.
   */
  private String name;

  /**
   * stores the owner of this product.
   */

  private String owner;

  /**
   * the license key of this product.
   */

  private String key;

  /**
   * set the product version.
   * @param version the product version to be set.
   */

  public void setVersion(int version){
    this.version = version;
  }

  /**
   * sets the product name.
   * @param name the product name to be set.
   */

  public void setName(String name){
    this.name = name;
  }

  /**
   * sets the owner of this product.
   * @param owner the product's owner.
   */

  public void setOwner(String owner){
    this.owner = owner;
  }

  /**
   * sets the product key.
   * @param key the product key to be set.
   */

  public void setKey(String key){
    this.key = key;
  }

  /*
   * returns the product name.
   *@return product name
   */

  public String getName(){
    return name;
  }

  /*
   * returns the product owner.
   * @return product's owner.
   */

  public String getOwner(){
    return owner;
  }

  /**
   * returns the product's license key.
   * @return product key.
   */

  public String getKey(){
    return key;
  }

  /**
   * returns the product version.
   * @return product version.
   */

  public int getVersion(){
    return version;
  }
}
