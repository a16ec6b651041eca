/*
 * Builds one PostgreSQL setup script as a Kotlin string by joining SQL pieces: the citext
 * extension, an ICU collation, MIN/MAX aggregates for bytea and jsonb, the assert and guardedValue
 * check functions, and two at_time_zone overloads. Each piece guards its creation with IF NOT
 * EXISTS, CREATE OR REPLACE or an existence check, so the script can be run again on a database it
 * has already prepared.
 */
package com.e1c.g5rt.datalayer.postgres.internal

internal object PostgresDatabaseInitializationScripts {
    private const val CREATE_CITEXT =
        """
CREATE EXTENSION IF NOT EXISTS citext;
"""

    private const val CREATE_COLLATION =
        """   
CREATE COLLATION IF NOT EXISTS ru_g5_icu (LOCALE = 'ru@collation=eor', PROVIDER = 'icu');
"""

    // Creates MIN/MAX aggregates for the given type unless an aggregate returning that type already exists
    private fun createMinAndMaxAggregates(type: String): String
    {
        // The ${"$"}${"$"} pieces emit the $$ dollar-quote around the DO body. The check joins
        // pg_proc, pg_type and pg_aggregate, so creation is skipped when any aggregate's
        // transition function returns $type. Each state function returns the input while the state
        // is NULL, so the first row seeds the result. For example, MAX over '\x02', '\x01' gives
        // state '\x02', then keeps '\x02'.
        return """
DO
${"$"}${"$"}
    BEGIN
        IF NOT EXISTS(SELECT 1
                      FROM pg_proc p
                               INNER JOIN pg_type t ON p.prorettype = t.oid AND t.typname = '$type'
                               INNER JOIN pg_aggregate a ON p.oid = a.aggtransfn) THEN

            --RAISE LOG 'Creating $type aggregate functions';

            CREATE OR REPLACE FUNCTION state_max_$type(st $type, inp $type) RETURNS $type AS
            'BEGIN
                IF st IS NULL
                THEN
                    RETURN inp;
                ELSEIF st < inp THEN
                    RETURN inp;
                ELSE
                    RETURN st;
                END IF;
            END;' LANGUAGE plpgsql IMMUTABLE PARALLEL SAFE;

            CREATE OR REPLACE FUNCTION state_min_$type(st $type, inp $type) RETURNS $type AS
            'BEGIN
                IF st IS NULL
                THEN
                    RETURN inp;
                ELSEIF st > inp THEN
                    RETURN inp;
                ELSE
                    RETURN st;
                END IF;
            END;' LANGUAGE plpgsql IMMUTABLE PARALLEL SAFE;

            CREATE AGGREGATE MAX(
                BASETYPE = $type,
                SFUNC = state_max_$type,
                STYPE = $type);

            CREATE AGGREGATE MIN(
                BASETYPE = $type,
                SFUNC = state_min_$type,
                STYPE = $type);
        ELSE
            RAISE LOG '$type aggregate functions already exists';
        END IF;
    END
${'$'}${'$'};    
"""
    }
    /**
     * Evaluated once when the object initializes. The type name is the only thing substituted, so
     * "bytea" yields state_max_bytea and state_min_bytea.
     */
    private val CREATE_BYTEA_AGGREGATE_FUNCTIONS: String = createMinAndMaxAggregates("bytea")
    private val CREATE_JSONB_AGGREGATE_FUNCTIONS: String = createMinAndMaxAggregates("jsonb")

    /**
     * The overloads convert in opposite directions between timestamp with and without time zone.
     * An invalid zone name is re-raised with SQLSTATE DF001 and names the zone. Doubled single
     * quotes escape quotes inside the single-quoted body.
     */
    private val CREATE_DMF_FUNCTIONS =
        """   
DO
${"$"}${"$"}
    BEGIN
        CREATE OR REPLACE FUNCTION at_time_zone(ts timestamp without time zone,
            tz text) RETURNS timestamp with time zone AS 
        'BEGIN
            RETURN ts AT TIME ZONE tz;
        EXCEPTION
            WHEN invalid_parameter_value THEN
                RAISE ''Invalid time zone "%"'', tz USING ERRCODE = ''DF001'';
        END;' LANGUAGE plpgsql IMMUTABLE PARALLEL SAFE;

        CREATE OR REPLACE FUNCTION at_time_zone(ts timestamp with time zone,
            tz text) RETURNS timestamp without time zone AS
        'BEGIN
            RETURN ts AT TIME ZONE tz;
        EXCEPTION
            WHEN invalid_parameter_value THEN
                RAISE ''Invalid time zone "%"'', tz USING ERRCODE = ''DF001'';
        END;' LANGUAGE plpgsql IMMUTABLE PARALLEL SAFE;
    END
${"$"}${"$"};  
"""

    /**
     * NULL is treated like false and raises msg with DF002. Otherwise TRUE is returned, so the
     * call can sit inside a boolean expression.
     */
    private val CREATE_ASSERT_FUNCTION =
        """
DO
${"$"}${"$"}
    BEGIN
        CREATE OR REPLACE FUNCTION assert(IN val boolean,IN msg text) RETURNS boolean AS 
        'BEGIN
            IF val IS NULL OR NOT val THEN
	            RAISE EXCEPTION ''%'' , msg  USING ERRCODE = ''DF002'';
	        END IF;

	        RETURN TRUE;
            END;' LANGUAGE plpgsql IMMUTABLE PARALLEL SAFE;
    END
${"$"}${"$"};     
"""

    /**
     * Performs the same check with the same DF002 code as assert, but returns the anyelement
     * argument so the value keeps its type.
     */
    private const val CREATE_GUARDED_VALUE_FUNCTION =
        """
DO
${"$"}${"$"}
    BEGIN
        CREATE OR REPLACE FUNCTION guardedValue(IN condition boolean, IN message text, IN value anyelement) RETURNS anyelement AS 
        'BEGIN
            IF condition IS NULL OR NOT condition THEN
	            RAISE EXCEPTION ''%'' , message  USING ERRCODE = ''DF002'';
	        END IF;

	        RETURN value;
            END;' LANGUAGE plpgsql IMMUTABLE PARALLEL SAFE;
    END
${"$"}${"$"};     
"""

    /**
     * Every piece ends its statement with a semicolon, so the concatenation forms one
     * multi-statement batch.
     */
    @JvmField
    val INITIALIZATION_SCRIPT: String =
        CREATE_CITEXT +
        CREATE_COLLATION +
        CREATE_BYTEA_AGGREGATE_FUNCTIONS +
        CREATE_JSONB_AGGREGATE_FUNCTIONS +
        CREATE_ASSERT_FUNCTION +
        CREATE_GUARDED_VALUE_FUNCTION +
        CREATE_DMF_FUNCTIONS

    /**
     * Kept separate from INITIALIZATION_SCRIPT. IF NOT EXISTS lets it run repeatedly.
     */
    @JvmField
    val CREATE_VERSION_INIT_TABLE ="CREATE TABLE IF NOT EXISTS _G5_INITIALIZATION_VERSION (version integer)"
}
