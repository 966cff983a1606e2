var ZRSBody = { edition: 'aplus' };
