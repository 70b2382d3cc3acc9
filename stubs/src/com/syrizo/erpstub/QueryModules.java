/*
 * Stand-in for the company ERP server: the modules of issue #4 (see ErpStub).
 */
package com.syrizo.erpstub;

class QueryModules {
    static void register(ErpStub s) {
    }
}
