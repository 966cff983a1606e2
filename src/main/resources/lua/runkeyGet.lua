-- Cached representation of a URI in the Redis cache cluster.
-- KEYS[1]: the URI's sha, a hash holding "runkey" and "rootid";
-- KEYS[2]: the root resource hash prefix ("<root>_"); the hash "<prefix><rootid>" maps each runkey
-- to the cached representation. Returns nil when any of them is missing.
local runkey = redis.call('HGET', KEYS[1], 'runkey')
if not runkey then
  return nil
end
local rootid = redis.call('HGET', KEYS[1], 'rootid')
if not rootid then
  return nil
end
return redis.call('HGET', KEYS[2] .. rootid, runkey)
