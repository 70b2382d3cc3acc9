/*
 * Stand-in for the company ERP server: the modules of issue #7 (see ErpStub).
 */
package com.syrizo.erpstub;

class ArriveModules {
    static void register(ErpStub s) {
    }
}
