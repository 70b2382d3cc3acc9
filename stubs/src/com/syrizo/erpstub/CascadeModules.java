/*
 * Stand-in for the company ERP server: the modules of issue #9 (see ErpStub).
 */
package com.syrizo.erpstub;

class CascadeModules {
    static void register(ErpStub s) {
    }
}
