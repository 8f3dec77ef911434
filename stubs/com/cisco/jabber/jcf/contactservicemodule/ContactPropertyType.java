// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

public enum ContactPropertyType {
    DisplayName,
    Title,
    CompanyName,
    StreetAddress,
    Location,
    State,
    PostalCode,
    EmailAddress,
    PhoneNumbers;
}
