/*
 * Stand-in for the company ERP server: the modules of issue #6 (see ErpStub).
 */
package com.syrizo.erpstub;

class TripModules {
    static void register(ErpStub s) {
    }
}
