/*
 * Two kinds of contact value: email address or phone number.
 */
package app.support;

public enum ContactKind {
    
    EMAIL,                      
    PHONE;                      
 
}
