/*
 * Plain mutable holder for one product's store listing fields.
 */
package om;

class SkuInfo {

	public String id;
	public String title;
	public String name;
	public String price;
	public String description;
	public String currencyCode;
	
	public String priceValue;
	public Long priceMicros;
}
