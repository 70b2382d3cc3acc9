/*
 * Stand-in for the company ERP server: the modules of issue #8 (see ErpStub).
 */
package com.syrizo.erpstub;

class WarehouseModules {
    static void register(ErpStub s) {
    }
}
