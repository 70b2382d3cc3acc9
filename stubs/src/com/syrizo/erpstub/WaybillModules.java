/*
 * Stand-in for the company ERP server: the modules of issue #5 (see ErpStub).
 */
package com.syrizo.erpstub;

class WaybillModules {
    static void register(ErpStub s) {
    }
}
